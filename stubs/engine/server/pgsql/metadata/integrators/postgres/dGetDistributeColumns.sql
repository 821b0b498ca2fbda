/* Stand-in template of the batch engine's home (stubs/engine): PostgreSQL catalogs. */
/* PostgreSQL does not distribute tables */
select null::text where false
