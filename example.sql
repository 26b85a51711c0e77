-- Cloud 1, its pending images and a manual OUTLOOK batch, for the stand-in's folder of the README.
-- The first line creates the tables where the program has not yet done so.
RUNSCRIPT FROM 'src/main/resources/schema.sql';
INSERT INTO clouds (cloud_id, cloud_name, client_id, client_secret) VALUES (1, 'cloud1', 'my-client-id', 'my-client-secret');
INSERT INTO cloud_customisable_details (cloud_id, name) VALUES (1, 'Exchange Backup Enabled');
INSERT INTO cm_backup_images (cloud_name, user_name, file_name, device_type, size_in_bytes, last_modified_time) VALUES
    ('cloud1', 'alice', 'report.docx', 'ONEDRIVE', 1200, 1765800000000),
    ('cloud1', 'alice', 'gone.docx', 'ONEDRIVE', 300, 1765800000000),
    ('cloud1', 'team', 'plan.xlsx', 'SHAREPOINT', 2500, 1765800000000),
    ('cloud1', 'bob', 'mail1.eml', 'OUTLOOK', 800, 1765800000000),
    ('cloud1', 'bob', 'mail2.eml', 'OUTLOOK', 900, 1765800000000);
INSERT INTO cp_backup_batches (cloud_id, product_type, status, manual_job, total_no_of_files) VALUES (1, 'OUTLOOK', 'STARTED', TRUE, '2');
