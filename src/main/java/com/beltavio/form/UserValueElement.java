package com.beltavio.form;

/**
 * Element that holds a user-provided value.
 */
interface UserValueElement {
    /**
     * Null when no user value has been set.
     */
    String getUserValue();
    void setUserValue(String userValue);
}
