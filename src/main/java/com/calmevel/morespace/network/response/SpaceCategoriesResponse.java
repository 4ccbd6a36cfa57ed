/*
 * Holds a list of Categories with a Meta; both start null because neither field is initialised.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Categories;
import com.calmevel.morespace.network.response.model.Meta;

import java.util.List;

public class SpaceCategoriesResponse extends BaseResponse {
    public List<Categories> categories;

    public Meta meta;
}
