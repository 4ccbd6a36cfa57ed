/*
 * Maps a list item to the class used to look up its view type.
 */
package com.calmevel.morespace.adapter3;

public interface ClassResolver {

    Class resolveClass(Object item);


}
