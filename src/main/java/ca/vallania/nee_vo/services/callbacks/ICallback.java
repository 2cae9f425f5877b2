package ca.vallania.nee_vo.services.callbacks;

/**
 * Answer of a WebProxy call, delivered on the main thread. onError gets the HTTP code (400 also
 * when the device stays offline).
 */
public interface ICallback {

    void onResult(CallResponse response);

    void onError(int returnCode);
}
