package it.torrilia.type;

import java.io.Serializable;

/**
 * Pairs a long ID with a URL string, both stored as given by the constructor.
 */
public class WebServiceURL implements Serializable {

   private static final long serialVersionUID = 1L;

   public long ID;
   public String URL;

   public WebServiceURL(long ID, String URL) {
      this.ID = ID;
      this.URL = URL;
   }


}
