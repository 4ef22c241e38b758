/*
 * Mutable record of an uploaded item: an id, content type, a long date value, a description and a
 * committed flag, each read and written through a getter and setter pair.
 */
package com.esri.sds.core.util;

public class UploadedItemInfo
{
  private String id;
  private String contentType;
  private long date;
  private String description;
  /**
   * Stays false until setCommitted sets it.
   */
  private boolean committed;

  public String getId()
  {
    return this.id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getContentType()
  {
    return this.contentType;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  public long getDate()
  {
    return this.date;
  }

  public void setDate(long date)
  {
    this.date = date;
  }

  public String getDescription()
  {
    return this.description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public boolean isCommitted()
  {
    return this.committed;
  }

  public void setCommitted(boolean committed)
  {
    this.committed = committed;
  }
}
