CREATE TABLE Customer (
	id INTEGER NOT NULL,
	name VARCHAR(64),
	PRIMARY KEY (id)
);
CREATE TABLE Orders (
	order_id INTEGER NOT NULL,
	customer_id INTEGER,
	amount DECIMAL(10,2)
);
