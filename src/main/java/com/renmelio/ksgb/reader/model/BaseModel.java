/*
 * Empty abstract base type with no members, which ChapterMeta extends.
 */
package com.renmelio.ksgb.reader.model;

public abstract class BaseModel {
}
