/*
 * Holds a reporter uid and an artwork id as a domain error with its own message key. The
 * JsonCreator constructor rebuilds it from the reporterUid and artworkId properties, and
 * JsonTypeInfo adds a type name. equals and hashCode both use exactly these two ids, so equal
 * instances always hash alike.
 */
package com.obtazo.nemo.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
public class ReportAbuseDuplicateException extends DomainException {

	private static final long serialVersionUID = -6382076959807074986L;
	private final String reporterUid;
	private final String artworkId;
	
	@JsonCreator
	public ReportAbuseDuplicateException(@JsonProperty("reporterUid") String reporterUid, @JsonProperty("artworkId") String artworkId) {
		this.reporterUid = reporterUid;
		this.artworkId = artworkId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The getClass check means a subclass never equals this class. artworkId is compared
		// first, then reporterUid, with null matching only null.
		ReportAbuseDuplicateException other = (ReportAbuseDuplicateException) obj;
		if (artworkId == null) {
			if (other.artworkId != null)
				return false;
		} else if (!artworkId.equals(other.artworkId))
			return false;
		if (reporterUid == null) {
			if (other.reporterUid != null)
				return false;
		} else if (!reporterUid.equals(other.reporterUid))
			return false;
		return true;
	}

	public String getArtworkId() {
		return artworkId;
	}

	@Override
	public String getI18nKey() {
		return "artwork_report_abuse_duplicate";
	}

	public String getReporterUid() {
		return reporterUid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both ids null, the result is 961. A null artworkId contributes 0 at its step rather
		// than throwing.
		result = prime * result + ((artworkId == null) ? 0 : artworkId.hashCode());
		result = prime * result + ((reporterUid == null) ? 0 : reporterUid.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		return "ReportAbuseDuplicateException [reporterUid=" + reporterUid + ", artworkId=" + artworkId + "]";
	}

}
