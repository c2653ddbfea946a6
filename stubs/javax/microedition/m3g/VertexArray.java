/*
 * Stand-in for the JSR-184 3D API (javax.microedition.m3g), which no package serves: a renderer is
 * not rebuilt here. It holds only the constructors and members the game calls, and draws nothing.
 */
package javax.microedition.m3g;

public class VertexArray {
    /**
     * Sizes unchecked; JSR-184 throws outside its ranges.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
    }
}
