/*
 * Reports whether a request succeeded, with its results in a Hashtable.
 */
package ca.caltedor.meescan;

import java.util.Hashtable;

interface HashtableCallback
{
    void onResult(boolean success, Hashtable table);
}
