/*
 * Holds a plain string list, subscriptions, which starts empty instead of null.
 */
package com.calmevel.morespace.network.response;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionResponse extends BaseResponse {
    public List<String> subscriptions = new ArrayList<>();
}
