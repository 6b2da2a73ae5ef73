/*
 * Runtime exception that carries an Android string resource id instead of a text, plus an optional
 * detail and an optional Long extra. A user-facing message is built later with a Context. Every
 * constructor sets withDetail to true except the three-argument one, which lets the caller have
 * the detail used as a format argument.
 */
package offline.net;

import android.content.Context;
import android.util.Log;

/**
 * Exception display to the user
 */
public class LocalizedException extends RuntimeException {
  private int code;
  private boolean withDetail;
  private String detail;
  private Long extra;
  public LocalizedException(int code) {
    super();
    this.code = code;
    this.extra = null;
    this.withDetail=true;
  }
  public LocalizedException(int code, String detail) {
    super();
    this.code = code;
    this.detail = detail;
    this.extra = null;
    this.withDetail=true;
  }
  public LocalizedException(int code, String detail, boolean withDetailMsg) {
    super();
    this.code = code;
    this.detail = detail;
    this.extra = null;
    this.withDetail=withDetailMsg;
  }
  public LocalizedException(int code, Exception cause) {
    super();
    this.code = code;
    this.detail = cause.getLocalizedMessage();
    this.withDetail = true;
    this.extra = null;
  }
  /**
   * Appends the detail to the resource text; with withDetail false and a detail present, it
   * instead passes the detail to getString(code, detail). Any failure, such as an unknown id,
   * yields "Error".
   */
  public String buildMessage(Context ctx) {
    String msg = "Error";
    try {
      if (withDetail || detail == null) {
        msg = ctx.getString(code) + (detail == null ? "" : detail) ;
      }
      else {
        msg = ctx.getString(code,detail) ;
      }
    }
    catch (Exception e) {
      Log.e("OffLine","getMessage error: "+e);
    }
    return msg;
  }
  public int getCode() {
    return code;
  }
  public Long getExtra() {
    return extra;
  }
  public void setCode(int code) {
    this.code = code;
  }
  public void setExtra(Long extra) {
    this.extra = extra;
  }
  @Override
  public String toString() {
    return "LocalizedException "+this.code+" : "+this.detail;
  }

}
