/*
 * Stand-in for the JSR-184 3D API (javax.microedition.m3g), which no package serves: a renderer is
 * not rebuilt here. It holds only the constructors and members the game calls, and draws nothing.
 */
package javax.microedition.m3g;

public class VertexBuffer {
    /**
     * Components and bias unchecked, unlike JSR-184.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }
}
