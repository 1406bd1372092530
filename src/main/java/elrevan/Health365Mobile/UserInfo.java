package elrevan.Health365Mobile;

/**
 * The account data that a user query returns.
 */
public class UserInfo {
	public String username;
	public String birthday;
	public String telephonenum;
	public String idcard;
	public int sex;
}
