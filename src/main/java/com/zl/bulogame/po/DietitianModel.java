/*
 * Declares an empty model class with no fields or methods.
 */
package com.zl.bulogame.po;

public class DietitianModel {
}
