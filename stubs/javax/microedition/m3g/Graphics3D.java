/*
 * Stand-in for the JSR-184 3D API (javax.microedition.m3g), which no package serves: a renderer is
 * not rebuilt here. It holds only the constructors and members the game calls, and draws nothing.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D INSTANCE = new Graphics3D();

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    /**
     * Takes any object, even null; JSR-184 throws.
     */
    public void bindTarget(Object target) {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void render(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance, Transform transform) {
    }

    public void releaseTarget() {
    }
}
