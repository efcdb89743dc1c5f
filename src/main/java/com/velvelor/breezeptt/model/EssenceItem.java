/*
 * Immutable entry of an essence listing: numeric id, subject, editor and date text.
 */
package com.velvelor.breezeptt.model;

import kotlin.jvm.internal.Intrinsics;

public final class EssenceItem {

  private final int id;
  private final String subject;
  private final String editor;
  private final String date;

  /**
   * Subject, editor and date are rejected when null through Intrinsics; id may be any int,
   * including 0.
   */
  public EssenceItem(int id, String subject, String editor, String date) {
    Intrinsics.checkParameterIsNotNull(subject, "subject");
    Intrinsics.checkParameterIsNotNull(editor, "editor");
    Intrinsics.checkParameterIsNotNull(date, "date");
    this.id = id;
    this.subject = subject;
    this.editor = editor;
    this.date = date;
  }

  public final String getDate() {
    return date;
  }

  public final String getEditor() {
    return editor;
  }

  public final int getId() {
    return id;
  }

  public final String getSubject() {
    return subject;
  }
}
