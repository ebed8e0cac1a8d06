/*
 * Plain Gson model whose elements are full UserModels, follow state included.
 */
package com.norratia.android.server.model.sdk;

import java.util.List;

/**
 * One page of users; next_page is null on the last page, total counts all pages.
 */
public class UserFeedModel {
    public List<UserModel> user_list;
    public String next_page;
    public int total;
}
