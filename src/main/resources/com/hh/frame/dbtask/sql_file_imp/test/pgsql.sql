--
-- PostgreSQL database dump
--

SET statement_timeout = 0;
SET client_encoding = 'UTF8';
SET standard_conforming_strings = on;
SELECT pg_catalog.set_config('search_path', '', false);

DROP TABLE IF EXISTS public.dump_item;
DROP FUNCTION IF EXISTS public.add_one(integer);
--
-- Name: add_one(integer); Type: FUNCTION; Schema: public; Owner: postgres
--

CREATE FUNCTION public.add_one(i integer) RETURNS integer
    LANGUAGE plpgsql
    AS $$
BEGIN
  RETURN i + 1;
END;
$$;

CREATE TABLE public.dump_item (
    id integer NOT NULL,
    name character varying(50),
    price numeric(8,2)
);

--
-- Data for Name: dump_item; Type: TABLE DATA; Schema: public; Owner: postgres
--

COPY public.dump_item (id, price, name) FROM stdin;
1	3.50	苹果;
2	0.99	\N
\.

SELECT 1/(count(*)/2) FROM public.dump_item WHERE name = '苹果;' OR id = 2;


ALTER TABLE ONLY public.dump_item
    ADD CONSTRAINT dump_item_pkey PRIMARY KEY (id);

--
-- PostgreSQL database dump complete
--
