/*
 * Supplies gradient, direction-cost, zero-crossing and HSVA data for one image; both
 * implementations may return null direction costs.
 */
package owg.y4.tool.select.intsci;

import owg.util.observables.Disposable;

public interface ImagePreprocessor extends Disposable {

    public float[] getGradientMagnitude();

    public float[] getGradientOrthogonals();

    public float[][] getGradientDirectionCost();

    public byte[] getZeroCrossingCost();

    public byte[] getHSVA();

}
