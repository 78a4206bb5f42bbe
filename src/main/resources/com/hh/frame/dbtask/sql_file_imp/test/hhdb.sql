--
-- hhdb database dump
--

SET statement_timeout = 0;
SET client_encoding = 'UTF8';
SET standard_conforming_strings = on;
SELECT pg_catalog.set_config('search_path', '', false);

DROP TABLE IF EXISTS public.hh_item;
DROP FUNCTION IF EXISTS public.hh_add_one(integer);
--
-- Name: hh_add_one(integer); Type: FUNCTION; Schema: public; Owner: postgres
--

CREATE FUNCTION public.hh_add_one(i integer) RETURNS integer
    LANGUAGE plpgsql
    AS $$
BEGIN
  RETURN i + 1;
END;
$$;

CREATE TABLE public.hh_item (
    id integer NOT NULL,
    name character varying(50),
    price numeric(8,2)
);

--
-- Data for Name: hh_item; Type: TABLE DATA; Schema: public; Owner: postgres
--

COPY public.hh_item (id, price, name) FROM stdin;
1	3.50	苹果;
2	0.99	\N
\.

SELECT 1/(count(*)/2) FROM public.hh_item WHERE name = '苹果;' OR id = 2;


ALTER TABLE ONLY public.hh_item
    ADD CONSTRAINT hh_item_pkey PRIMARY KEY (id);

--
-- hhdb database dump complete
--
