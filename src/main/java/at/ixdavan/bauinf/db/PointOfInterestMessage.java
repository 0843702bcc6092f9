/*
 * Wraps a Message with a new/old flag that starts as new; setMessageOld(true) clears it and
 * setMessageOld(false) sets it again.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.message.Message;

public class PointOfInterestMessage {
    private Message message;
    private boolean isMessageNew;

    public PointOfInterestMessage(Message message){
        this.isMessageNew = true;
        this.message = message;
    }

    public Message getMessage(){
        return this.message;
    }

    public void setMessageOld(boolean isMessageOld){
        this.isMessageNew = !isMessageOld;
    }

    public boolean isMessageNew(){
        return this.isMessageNew;
    }
}
