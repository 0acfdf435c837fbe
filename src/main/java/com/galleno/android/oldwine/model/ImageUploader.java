package com.galleno.android.oldwine.model;

/**
 * Has no members, so instances carry no state or behaviour.
 */
public class ImageUploader {
}
