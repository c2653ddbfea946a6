/*
 * Stand-in for the JSR-184 3D API (javax.microedition.m3g), which no package serves: a renderer is
 * not rebuilt here. It holds only the constructors and members the game calls, and draws nothing.
 */
package javax.microedition.m3g;

public class Texture2D {
    /**
     * Takes null too; JSR-184 throws.
     */
    public Texture2D(Image2D image) {
    }

    public void setBlending(int func) {
    }
}
