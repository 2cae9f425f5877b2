// Stand-in for Fast Android Networking's error (not served): a failed request, with the HTTP
// code and body, or the exception that stopped it.
package com.androidnetworking.error;

public class ANError extends Exception
{
    public ANError(String message, Throwable cause)
    {
        super(message, cause);
    }
}
