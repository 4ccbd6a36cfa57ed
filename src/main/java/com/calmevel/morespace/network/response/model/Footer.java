/*
 * Empty class with no members; its instances carry only their type.
 */
package com.calmevel.morespace.network.response.model;

public class Footer {
}
