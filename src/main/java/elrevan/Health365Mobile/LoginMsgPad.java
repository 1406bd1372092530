package elrevan.Health365Mobile;

/**
 * The user data that a successful login returns.
 */
public class LoginMsgPad {
	public String user_name;
	public String ecg_equipmentid;
	public String temp_equipmentid;
	public String cardid;
	public String birthday;
	public String sex;
	public String type;
}
