// Stand-in for the Umeng social SDK's SocializeEntity (com.umeng.socialize.bean): the object a social
// service works on, named by its descriptor.
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.RequestType;

public class SocializeEntity {
	public final String descriptor;
	public final RequestType type;

	public SocializeEntity(String descriptor, RequestType type) {
		this.descriptor = descriptor;
		this.type = type;
	}
}
