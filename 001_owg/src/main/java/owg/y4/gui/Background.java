/*
 * Plugin that clears the colour buffer to a fixed light grey on each render and does nothing on
 * update or reshape.
 */
package owg.y4.gui;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLContext;

import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.GLEventListenerPlugin;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class Background extends PluginImpl implements GLEventListenerPlugin {
    /**
     * Fetched when the plugin is constructed, so construction needs a current GL context on that
     * thread.
     */
    GL gl = GLContext.getCurrentGL();
    @Override
    public void update() { }

    @Override
    public void render() {
        gl.glClearColor(0.75f, 0.75f, 0.75f, 0.75f);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void reshape(int width, int height) { }

    @Override
    public double getGLEventListenerOrder() {
        return -1000;
    }
}
