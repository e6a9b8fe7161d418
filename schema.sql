CREATE TABLE IF NOT EXISTS label_probabilities (
	mirna TEXT,
	gene TEXT,
	sample_name TEXT,
	labelled_probability DOUBLE PRECISION,
	labelled_as_positive BOOLEAN,
	in_sample BOOLEAN
);

CREATE TABLE IF NOT EXISTS positive_weights (
	mirna TEXT,
	gene TEXT,
	avg_labelled_weight DOUBLE PRECISION,
	positive_weight DOUBLE PRECISION,
	norm_positive_weight DOUBLE PRECISION
);

CREATE TABLE IF NOT EXISTS positive_probabilities (
	mirna TEXT,
	gene TEXT,
	positive_probability DOUBLE PRECISION,
	labelled_as_positive BOOLEAN,
	sample_name TEXT
);
