/*
 * Serializable wrapper that labels an object with a type string and a random UUID made at
 * construction; its getters are protected, so only the package and subclasses can read them.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.UUID;

public class SerializedObjectContainer implements Serializable{

    private static final long serialVersionUID = -4285497031077020817L;

    private Object object = null;
    private String objectType = null;
    private UUID containerId;

    public SerializedObjectContainer(String objectType, Object object) {
        this.containerId = java.util.UUID.randomUUID();
        this.object = object;
        this.objectType = objectType;
    }

    protected Object getObject(){
        return object;
    }

    protected String getType(){
        return objectType;
    }

    protected UUID getContainerId(){
        return containerId;
    }
}
