/*
 Navicat Premium Data Transfer

 Source Server Type    : PostgreSQL
 Source Schema         : public
*/


-- ----------------------------
-- Sequence structure for nv_dept_seq
-- ----------------------------
DROP SEQUENCE IF EXISTS "public"."nv_dept_seq" CASCADE;
CREATE SEQUENCE "public"."nv_dept_seq" 
INCREMENT 1
START 1
CACHE 1;

-- ----------------------------
-- Table structure for nv_dept
-- ----------------------------
DROP TABLE IF EXISTS "public"."nv_dept";
CREATE TABLE "public"."nv_dept" (
  "id" int4 NOT NULL DEFAULT nextval('nv_dept_seq'::regclass),
  "name" varchar(50) COLLATE "pg_catalog"."default"
)
;
COMMENT ON COLUMN "public"."nv_dept"."name" IS '部门名';

-- ----------------------------
-- Records of nv_dept
-- ----------------------------
INSERT INTO "public"."nv_dept" VALUES (1, '研发部');

-- ----------------------------
-- Function structure for nv_add
-- ----------------------------
DROP FUNCTION IF EXISTS "public"."nv_add(int4)";
CREATE OR REPLACE FUNCTION "public"."nv_add"("i" int4)
  RETURNS "pg_catalog"."int4" AS $BODY$
BEGIN
  RETURN i + 1;
END;
$BODY$
  LANGUAGE plpgsql VOLATILE
  COST 100;

-- ----------------------------
-- Primary Key structure for table nv_dept
-- ----------------------------
ALTER TABLE "public"."nv_dept" ADD CONSTRAINT "nv_dept_pkey" PRIMARY KEY ("id");
