package elrevan.Health365Mobile;

/**
 * One row of the expert report list; count is the server's total.
 */
public class MonitorReportOut {
	public int count;
	public int status;
	public int isRead;
	public String firstfilename;
	public int datatype;
	public String starttime;
	public int sec;
	public String servicetime;
	public String datasha;
}
