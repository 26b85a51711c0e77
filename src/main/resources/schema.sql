CREATE TABLE IF NOT EXISTS clouds (
	cloud_id INT PRIMARY KEY,
	cloud_name VARCHAR(255) NOT NULL,
	client_id VARCHAR(255),
	client_secret VARCHAR(255),
	ews_token VARCHAR(4000),
	ews_token_expiry BIGINT
);

CREATE TABLE IF NOT EXISTS cloud_customisable_details (
	cloud_id INT NOT NULL,
	name VARCHAR(255)
);

-- pending capacity-management images
CREATE TABLE IF NOT EXISTS cm_backup_images (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	cloud_name VARCHAR(255) NOT NULL,
	user_name VARCHAR(255),
	file_name VARCHAR(1024),
	device_type VARCHAR(32),
	size_in_bytes BIGINT DEFAULT 0 NOT NULL,
	last_modified_time BIGINT,
	busy BOOLEAN DEFAULT FALSE NOT NULL
);

CREATE TABLE IF NOT EXISTS failed_cm_backup_images AS SELECT * FROM cm_backup_images WITH NO DATA;

CREATE TABLE IF NOT EXISTS cp_backup_batches (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	cloud_id INT NOT NULL,
	product_type VARCHAR(32),
	status VARCHAR(32),
	manual_job BOOLEAN DEFAULT FALSE NOT NULL,
	total_no_of_files VARCHAR(32),
	no_of_files INT DEFAULT 0 NOT NULL,
	size_in_bytes BIGINT DEFAULT 0 NOT NULL,
	error_code VARCHAR(32),
	user_name VARCHAR(255),
	deviceuuid VARCHAR(255),
	batch_start_timestamp BIGINT,
	batch_end_timestamp BIGINT
);
