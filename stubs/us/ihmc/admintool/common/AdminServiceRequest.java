// Stands in for the admin tool library's AdminServiceRequest: a request of the server admin tool.
package us.ihmc.admintool.common;

import java.io.Serializable;

public class AdminServiceRequest implements Serializable {
	private String _function;

	public AdminServiceRequest(String function) {
		_function = function;
	}

	public String getServiceFunction() {
		return _function;
	}
}
