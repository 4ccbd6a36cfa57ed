/*
 * Abstract base for resolvers; it adds nothing to ClassResolver.
 */
package com.calmevel.morespace.typeresolver;

import com.calmevel.morespace.adapter3.ClassResolver;

public abstract class BaseClassResolver implements ClassResolver{

}
