package elrevan.Health365Mobile;

/**
 * The saved login: member code, password and the remember and auto-login flags.
 */
public class UserLoginInfo {
	public String membercode;
	public String psw;
	public boolean b_rem;
	public boolean b_auto;
}
