package com.jalnoren.plugin.googleplaypurchases.bean

/**
 * A product's id and price, as reported to the app.
 */
class ProductDetailBean(val sku: String, val price: String)
