package ch.abacus.abaclient.lib.crypt;

@SuppressWarnings("serial")
public class DesEncryptException extends Exception
{

    /**
     * Wraps the given exception as cause.
     * @param e an exception
     */
    public DesEncryptException(Exception e)
    {
        // Keeps the original exception as the cause.
        super(e);
    }


}
