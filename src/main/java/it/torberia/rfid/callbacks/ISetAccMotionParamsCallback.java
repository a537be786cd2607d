/*
 * Listener with one method that receives the outcome of setting AccMotion parameters.
 */
package it.torberia.rfid.callbacks;

public interface ISetAccMotionParamsCallback {
    public void OnSetAccMotionParams(CallbackResults result);
}
