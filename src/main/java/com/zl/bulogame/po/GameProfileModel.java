package com.zl.bulogame.po;

/**
 * A category of the game profile page (cat_name, discuz_id, sort) with its sub-category list.
 * GameProfile reads it under this name; the fields are those of GameProfileModelV1.
 */
public class GameProfileModel extends GameProfileModelV1 {
}
