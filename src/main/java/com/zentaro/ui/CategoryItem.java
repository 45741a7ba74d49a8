package com.zentaro.ui;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;
import com.zentaro.datamodel.Category;

/**
 * One tile of the category grid: the category and the cells it spans (its width and height).
 */
public class CategoryItem implements AsymmetricItem {

	private Category category;

	public CategoryItem(Category category) {
		this.category = category;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public int getColumnSpan() {
		return category.getWidth();
	}

	public int getRowSpan() {
		return category.getHeight();
	}
}
