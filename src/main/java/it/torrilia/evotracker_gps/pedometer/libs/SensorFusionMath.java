/*
 * Static float-vector helpers; cross and dot read only the first three components, while sum, norm
 * and normalize use the whole array.
 */
package it.torrilia.evotracker_gps.pedometer.libs;

public class SensorFusionMath {
    private SensorFusionMath() {
    }

    /**
     * An empty array sums to 0.
     */
    public static float sum(float[] sigArray) {
        float sigSum = 0;

        for (float v : sigArray) {
            sigSum += v;
        }

        return sigSum;
    }

    /**
     * Right-handed cross product, e.g. (1,0,0) x (0,1,0) = (0,0,1).
     */
    public static float[] cross(float[] cVecA, float[] cVecB) {
        float[] cVec = new float[3];
        cVec[0] = cVecA[1] * cVecB[2] - cVecA[2] * cVecB[1];
        cVec[1] = cVecA[2] * cVecB[0] - cVecA[0] * cVecB[2];
        cVec[2] = cVecA[0] * cVecB[1] - cVecA[1] * cVecB[0];
        return cVec;
    }

    public static float norm(float[] nlVec) {
        float norm = 0.0f;

        for (float v : nlVec) {
            norm += v * v;
        }

        return (float) Math.sqrt(norm);
    }

    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Returns a new array of unit length; a zero vector gives NaN components, since 0f/0f is NaN.
     */
    public static float[] normalize(float[] v) {
        float[] result = new float[v.length];
        float norm = norm(v);

        for (int i = 0; i < v.length; i++) {
            result[i] = v[i] / norm;
        }

        return result;
    }
}
