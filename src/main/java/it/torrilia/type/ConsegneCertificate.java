/*
 * Pairs an integer id with a string, both public fields assigned by the only constructor.
 */
package it.torrilia.type;

public class ConsegneCertificate {
    private static final long serialVersionUID = 1L;
    public int id;
    public String Dataora;


    public ConsegneCertificate(int id, String dataora) {
        this.id = id;
        Dataora = dataora;
    }
}
