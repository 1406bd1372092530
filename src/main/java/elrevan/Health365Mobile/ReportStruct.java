/*
 * Holds one expert report: page images in imageData, the patient and time fields, and rhythm
 * statistics kept as strings, with a fixed page limit of 10.
 */
package elrevan.Health365Mobile;

/**
 * One expert report with up to maxPage page images.
 */
public class ReportStruct {
	public final int maxPage = 10;
	public byte[][] imageData;

	public String fullname, begintime, endtime, servicetime, equipmentid, firstfilename, birthday;
	public String m_HR_type, m_HB_num, m_HR_average, m_HR_max, m_HR_min, m_Intermission_long, m_PB_num;
	public String m_VPB_num, m_VPB_1, m_VPB_2, m_VPB_3, m_VPB_double, m_VPB_speed;
	public String m_SPB_num, m_SPB_1, m_SPB_2, m_SPB_3, m_SPB_double, m_AT;
	public String healthEvaluate, healthGuide;
}
