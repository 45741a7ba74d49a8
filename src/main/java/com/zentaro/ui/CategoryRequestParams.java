package com.zentaro.ui;

import java.util.Date;

/**
 * The date range a category's items are requested for (start and end day; either may be null).
 */
public class CategoryRequestParams {

	private Date startDate;
	private Date endDate;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
