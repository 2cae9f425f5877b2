package ca.vallania.nee_vo.util;

/**
 * Options of one WebProxy request.
 */
public class PostManParam {

    /**
     * When true, a failure or a 302 never switches the request to the fallback host.
     */
    public boolean shouldSkipFallBack = false;
}
