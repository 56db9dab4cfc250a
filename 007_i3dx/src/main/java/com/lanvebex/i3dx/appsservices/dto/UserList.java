/*
 * JAXB-bound page of users. count is set on its own, so it need not match data.size(); data starts
 * empty, has no setter and is filled through getData.
 */
package com.lanvebex.i3dx.appsservices.dto;

import java.util.ArrayList;
import java.util.List;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Page of users with the total count. */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserList {
    protected int count;
    protected List<User> data = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        this.count = value;
    }

    public List<User> getData() {
        return data;
    }
}
