/*
 * Builds and shows a dialog at construction time with a media item's title, its URL-decoded
 * address and a QR code of that address. The code is generated in the show listener, because only
 * then is the image view's size known; the square side is the smaller of its width and height. The
 * bitmap is held in a field so the dismiss listener can recycle it. GenQR turns the ZXing bit
 * matrix into an opaque black-on-white ARGB bitmap.
 */
package com.briridex.mediaanywhere.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.service.mediaserver.ContentDirectoryItem;

import java.net.URLDecoder;

public class MediaItemQRBarcodeDialog {

    /**
     * Both colours are fully opaque ARGB: set modules are drawn black, unset ones white.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private Dialog m_alertDialog = null;
    /**
     * Holds the generated code from show until dismissal; stays null when GenQR could not encode
     * the address.
     */
    private Bitmap QRBitmap = null;
    /**
     * The dialog is shown at the end of this constructor, so callers only need to construct it.
     */
    public MediaItemQRBarcodeDialog(Context context, final ContentDirectoryItem CurrentMediaItem) {
        m_alertDialog = new Dialog(context);
        m_alertDialog.setTitle(R.string.dlg_title_qr_code_share);

        View layout =
                m_alertDialog.getLayoutInflater().inflate(R.layout.media_item_barcode_dialog_layout, null);
        final TextView NameText = (TextView) layout.findViewById(R.id.name_text);
        final TextView UrlText = (TextView) layout.findViewById(R.id.url_text);
        final ImageView QRBarcode = (ImageView) layout.findViewById(R.id.barcode_image);
        final Button button = (Button) layout.findViewById(R.id.ok_btn);
        button.setText(R.string.btn_text_ok);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_alertDialog.dismiss();
            }
        });

        m_alertDialog.setContentView(layout);
        m_alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The size is read when the dialog is shown rather than here, because a view
                // reports zero width and height before it has been laid out.
                int w = QRBarcode.getWidth();
                int h = QRBarcode.getHeight();
                // For example, a 300 x 400 image view gets a 300 x 300 code.
                int Size = w < h ? w : h;
                // CENTER draws the bitmap at its own pixel size without scaling, so the modules
                // stay sharp.
                QRBarcode.setScaleType(ImageView.ScaleType.CENTER);
                // An item without an address gets no code, as GenQR refuses empty contents.
                QRBitmap = GenQR(CurrentMediaItem.GetURI() == null ? "" : CurrentMediaItem.GetURI(), Size);
                QRBarcode.setImageBitmap(QRBitmap);
                NameText.setText(CurrentMediaItem.getTitle());
                String url = "";
                String decoded_url = "";
                try {
                    url = CurrentMediaItem.GetURI() == null ? "" : CurrentMediaItem.GetURI();
                    // Decoding turns escapes such as "%20" into characters for display; a
                    // malformed escape throws, and the catch then shows the raw address.
                    decoded_url = URLDecoder.decode(url, "UTF-8");
                } catch (Exception e) {
                    decoded_url = CurrentMediaItem.GetURI() == null ? "" : CurrentMediaItem.GetURI();
                }
                UrlText.setText(decoded_url);
            }
        });

        m_alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // GenQR returns null when the code could not be generated
                if (QRBitmap != null)
                    QRBitmap.recycle();
                QRBitmap = null;
            }
        });
        m_alertDialog.show();
    }

    /**
     * Encodes the contents as a QR code of the requested square size and returns null if ZXing
     * rejects the input or fails.
     */
    public Bitmap GenQR(String contents, int size) {
        BitMatrix result = null;
        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            result = writer.encode(contents, BarcodeFormat.QR_CODE, size, size);
        } catch (IllegalArgumentException iae) {
            return null;
        } catch (WriterException e) {
            return null;
        }

        // The dimensions are read back from the matrix rather than taken as size.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];

        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row: with w = 200, module (5, 2) lands at index 405.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride of w matches the row-major layout built above.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
