/* Stand-in template of the batch engine's home (stubs/engine): PostgreSQL catalogs. */
select count(*) from (select distinct * from "$SCHEMA"."$TABLE") t
