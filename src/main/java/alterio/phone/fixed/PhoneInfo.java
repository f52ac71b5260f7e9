package alterio.phone.fixed;

/**
 * A plain holder for one list entry's id and title.
 */
public class PhoneInfo {
	private String phoneID;
	private String phoneTitle;
	public String getPhoneID() {
		return phoneID;
	}
	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}
	public String getPhoneTitle() {
		return phoneTitle;
	}
	public void setPhoneTitle(String phoneTitle) {
		this.phoneTitle = phoneTitle;
	}
	
	
}
