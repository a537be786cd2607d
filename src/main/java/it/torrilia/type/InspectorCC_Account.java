/*
 * Serializable record of a long ID and four strings, each copied straight from the sole
 * constructor; Password is a public String like the rest.
 */
package it.torrilia.type;

import java.io.Serializable;

public class InspectorCC_Account implements Serializable {
	private static final long serialVersionUID = 1L;
	public long ID;
	public String Alias;
	public String Cliente;
	public String Username;
	public String Password;
	
	public InspectorCC_Account(long id, String alias, String cliente, String username, String password) {
		this.ID = id;
		this.Alias = alias;
		this.Cliente = cliente;
		this.Username = username;
		this.Password = password;
	}
}
