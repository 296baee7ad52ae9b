/*
 * One callback with no arguments, for listeners told that a renderer variable has changed; it does
 * not say which variable.
 */
package com.briridex.mediaanywhere.service.mediarenderer;

public interface RendererVariableChangeListener {
	public void RendererVariableChanged();
}
