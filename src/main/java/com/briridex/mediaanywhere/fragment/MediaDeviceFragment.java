/*
 * Hosts two tabs in a ViewPager: the media browser and the renderer control, each taken from its
 * shared singleton fragment. A single MediaDeviceFragment instance is kept, and its view stores
 * the tab layout and the pager in static fields. showRendererFragment uses those fields to jump to
 * the renderer tab, found by its title, and hand it the chosen renderer.
 */
package com.briridex.mediaanywhere.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briridex.mediaanywhere.Application;
import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.service.MediaService;
import com.briridex.mediaanywhere.service.mediarenderer.RendererControlHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class MediaDeviceFragment extends Fragment {

    private static final String ARG_SERVICE = "service";

    /**
     * Both are static and set by onCreateView. Until then, showRendererFragment does nothing.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    private static MediaDeviceFragment instance = null;
    private MediaService Service = null;

    /**
     * Only the first call creates the instance and records its service. Later arguments are
     * ignored.
     */
    public static MediaDeviceFragment getInstance(MediaService service)
    {
        if (instance == null)
        {
            instance = new MediaDeviceFragment();
            instance.Service = service;
        }

        return instance;
    }

    public MediaDeviceFragment() {
    }

    /**
     * Delegates to the shared RendererControlFragment for this fragment's service.
     */
    public void Cleanup()
    {
        RendererControlFragment.getInstance(Service).Cleanup();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_media_device, container, false);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Uses the child fragment manager because the tab fragments are nested inside this one.
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));

        // setupWithViewPager is posted to the tab layout's queue, so it runs after this method
        // returns, with the pager's adapter already set.
        tabLayout.post(new Runnable() {
            @Override
            public void run()
            {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        return view;
    }

    public void showRendererFragment(final RendererControlHelper Renderer)
    {
        if(viewPager != null)
        {

            // The tab switch and the renderer handoff run on the UI thread, so callers on other
            // threads can use this method.
            Application.getInstance().getMainActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    int index = ((TabPagerAdapter)viewPager.getAdapter())
                            .getFragmentIndex(getString(R.string.tab_renderer_control));
                    // A title that is not found gives -1, and nothing changes.
                    if(index >= 0)
                    {
                        viewPager.setCurrentItem(index);
                        RendererControlFragment controlFragment =
                                RendererControlFragment.getInstance(Service);
                        controlFragment.setActiveRenderer(Renderer);
                        controlFragment.refresh();
                    }
                }
            });

        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Keyed by tab title, with insertion order giving the positions: browse is 0 and renderer
         * control is 1. A second put with an equal title would replace the first tab.
         */
        private LinkedHashMap<String, Fragment> Fragments = null;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);

            Fragments = new LinkedHashMap<String, Fragment>();

            Fragments.put(getString(R.string.tab_media_browse),
                        MediaBrowseFragment.getInstance(Service));

            Fragments.put(getString(R.string.tab_renderer_control),
                                RendererControlFragment.getInstance(Service));
        }

        @Override
        public Fragment getItem(int position) {

            // The map's values are copied into an array on each call and indexed by position.
            return (Fragment)Fragments.values().toArray()[position];
        }

        @Override
        public int getCount()
        {
            return Fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return (String)Fragments.keySet().toArray()[position];
        }

        /**
         * Walks the titles in insertion order and returns the position of the first equal one, or
         * -1 if none matches.
         */
        public int getFragmentIndex(String Title)
        {
            Iterator<String> it = Fragments.keySet().iterator();
            int index = 0;
            while (it.hasNext())
            {
                if(it.next().equals(Title))
                {
                    return index;
                }

                index++;
            }
            return -1;
        }
    }


    @Override
    public void onDetach()
    {
        super.onDetach();

    }


}
