/*
 * Holds a user name and a password with no setters, where only the user name must be non-null.
 */
package app.link;

/**
 * Credentials class holds the user name and the password
 */
public class Credentials {
	
	private String username;
	private String password;
	
	public Credentials(String username, String password) throws Exception {
		super();
		// A null password is accepted, and toString then prints the text "null" after the colon.
		if (username == null) {
			throw new Exception("Username may not be null");
		}
		this.username = username;
		this.password = password;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String toString(){
		return this.username + ":" + (this.password == null ? "null" : this.password);		
	}
}
