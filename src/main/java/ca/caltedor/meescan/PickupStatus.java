/*
 * Carries one pickup's status code, set at construction, with a message and stage dates the
 * constructor leaves unset.
 */
package ca.caltedor.meescan;

import java.util.Date;

public class PickupStatus
{
    int statusCode;
    String cancellationMessage;
    Date createdTime;
    Date inProgressTime;
    Date inDeliveryTime;
    Date completedTime;
    Date cancelledTime;

    public PickupStatus(int code)
    {
        statusCode = code;
    }
}
