DROP TABLE IF EXISTS split_t;
/
CREATE TABLE split_t (id int, name varchar(20));
/
CREATE OR REPLACE FUNCTION split_f() RETURNS int AS $$
BEGIN
  RETURN 1;
END;
$$ LANGUAGE plpgsql;
/
INSERT INTO split_t VALUES (1, '张三');
/
