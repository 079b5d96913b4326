/*
 * The three visibility levels a record can have: draft, internal or public.
 */
package net.elsaza.live.model;

import java.io.Serializable;

public enum VisibilityStatus implements Serializable{
	DRAFT, INTERNAL, PUBLIC
}
