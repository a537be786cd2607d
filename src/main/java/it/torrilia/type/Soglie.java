/*
 * Holds an id_tipo, desc_tipo, colore and integer valore, plus static helpers that filter and
 * search lists of them.
 */
package it.torrilia.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Soglie implements Serializable {

   private static final long serialVersionUID = 1L;

   public int id_tipo;
   public String desc_tipo;
   public String colore;
   public int valore;

   public Soglie(int id_tipo, String desc_tipo, String colore, int valore) {
      this.id_tipo=id_tipo;
      this.desc_tipo=desc_tipo;
      this.colore=colore;
      this.valore=valore;
   }

   public static ArrayList<Soglie> getSoglieArticolo(int id_tipo,String desc_tipo,ArrayList<Soglie> sog){
      ArrayList<Soglie> ret=new ArrayList<>();
      for(int x=0;x<sog.size();x++){
         // Keeps entries matching both keys exactly, then sorts them ascending by valore. For
         // example, matches with 30, 10 and 50 come back as 10, 30, 50, and ties keep their input
         // order. An entry with a null desc_tipo throws NullPointerException.
         if(sog.get(x).id_tipo==id_tipo && sog.get(x).desc_tipo.equals(desc_tipo)){
            ret.add(sog.get(x));
         }
      }
      Collections.sort(ret, Comparator.comparing(s -> s.valore));
      return ret;
   }

   /**
    * Returns the first entry whose valore equals val, or null when none does or the list is empty.
    */
   public static Soglie trovaSoglia(int val, ArrayList<Soglie> ss){
      for(Soglie s:ss){
         if(s.valore==val)return s;
      }
      return null;
   }
}
