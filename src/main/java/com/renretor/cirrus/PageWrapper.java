package com.renretor.cirrus;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a listing: its items and the cursor of the next page, null on the last one.
 */
public class PageWrapper<T> {

    private List<T> data = new ArrayList<>();
    private String next;

    public List<T> getData() {
        return data;
    }

    public String getNext() {
        return next;
    }
}
