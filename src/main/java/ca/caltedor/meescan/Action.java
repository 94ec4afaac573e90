/*
 * Callback type: one no-argument execute method that returns no result.
 */
package ca.caltedor.meescan;

interface Action
{
    void execute();
}
