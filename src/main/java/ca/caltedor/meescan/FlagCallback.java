/*
 * Reports whether an asynchronous operation succeeded, with no further result data.
 */
package ca.caltedor.meescan;

interface FlagCallback
{
    void onResult(boolean success);
}
